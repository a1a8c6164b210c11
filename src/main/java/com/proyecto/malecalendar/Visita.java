/*
 * Records one visit with a date, a tag and a selected flag. compareTo orders visits by date, so
 * sorting requires fecha to be set on every visit.
 */
package com.proyecto.malecalendar;

import java.util.Date;

/**
 * Clase para registrar las visitas
 */
 public class Visita implements Comparable<Visita>{
		protected Date fecha;
		private String etiqueta;
		protected Boolean seleccionada;

		@Override
		public int compareTo(Visita another) {
			return fecha.compareTo(another.fecha);
		}

		public void setSeleccionada(Boolean seleccionada) {
			this.seleccionada = seleccionada;
		}

		public void setEtiqueta(String etiqueta) {
			this.etiqueta = etiqueta;
		}

		public void setFecha(Date fecha) {
			this.fecha = fecha;
		}

		public String getEtiqueta() {
			return this.etiqueta;
		}

		public Date getFecha() {
			return this.fecha;
		}

		public Boolean getSeleccionada() {
			return this.seleccionada;
		}
	}
