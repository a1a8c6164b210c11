/*
 * Plain data holder for one record shown in the lists and calendar. The no-argument constructor
 * sets the strings to empty and the lists, photo and date to null. The full constructor sets seven
 * fields and leaves the others at their defaults, so etiquetas, the visit and date lists and
 * ultimaVisita start as null and puntos starts at 0. Setters and getters store and return the
 * given references directly.
 */
package com.proyecto.malecalendar;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

/**
 * Información y fechas de una chica que se representan en el calendario.
 */
public class Chica {
	protected String nombre;
	protected String categoria;
	/**
	 * May be null, for example after the no-argument constructor. Callers that compress it must
	 * set it first.
	 */
	protected Bitmap foto;
	protected long identifier;
	protected String datos;
	protected ArrayList<String> etiquetas;
	protected String regularidad;
	private String fecha;
	/**
	 * Stays null until setVisitas is called, so getVisitas can return null.
	 */
	protected ArrayList<Visita> visitas = null;// aca se almacena cada visita
	private ArrayList<Date> fechasInicio = null;//almacena las posibilidades de fecha de inicio
	private ArrayList<Date> fechasFin = null;//almacena las posibilidades de fecha de fin
	/**
	 * Kept as a plain count. Only setPuntos changes it.
	 */
	private int puntos = 0;
	private Date ultimaVisita = null;

	public Chica() {
		this.nombre = "";
		this.categoria = "";
		this.foto = null;
		this.datos = "";
		this.regularidad = "";
		this.fecha = null;
		this.visitas = null;
		this.fechasInicio = null;
		this.fechasFin = null;
		this.puntos = 0;
		this.ultimaVisita = null;
	}

	/**
	 * identifier is the value ChicasAdapter reports as each row's item id.
	 */
	public Chica(long identifier, String nombre, String categoria, Bitmap foto, String datos, String regularidad,
			String fecha) {
		this.identifier = identifier;
		this.nombre = nombre;
		this.categoria = categoria;
		this.foto = foto;
		this.datos = datos;
		this.regularidad = regularidad;
		this.fecha = fecha;
	}

	public Date getUltimaVisita() {
		return this.ultimaVisita;
	}

	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public void setVisitas(ArrayList<Visita> visitas) {
		this.visitas = visitas;
	}

	public void setUltimaVisita(Date ultimaVisita) {
		this.ultimaVisita = ultimaVisita;
	}

	public ArrayList<Visita> getVisitas() {
		return this.visitas;
	}

	public void setDatos(String datos) {
		this.datos = datos;
	}

	public void setEtiquetas(ArrayList<String> etiquetas) {
		this.etiquetas = etiquetas;
	}

	public String getFecha() {
		return this.fecha;
	}

	public void setRegularidad(String regularidad) {
		this.regularidad = regularidad;
	}

	public void setFechasInicio(ArrayList<Date> fechasInicio) {
		this.fechasInicio = fechasInicio;
	}

	public ArrayList<String> getEtiquetas() {
		return this.etiquetas;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setFechasFin(ArrayList<Date> fechasFin) {
		this.fechasFin = fechasFin;
	}

	public String getDatos() {
		return this.datos;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public String getRegularidad() {
		return this.regularidad;
	}

	public long getIdentifier() {
		return this.identifier;
	}

	public ArrayList<Date> getFechasInicio() {
		return this.fechasInicio;
	}

	public ArrayList<Date> getFechasFin() {
		return this.fechasFin;
	}

	public int getPuntos() {
		return this.puntos;
	}

	public String getNombre() {
		return this.nombre;
	}

	public Bitmap getFoto() {
		return this.foto;
	}

	public String getCategoria() {
		return this.categoria;
	}
}
