/*
 * Defines the SQLite schema of three tables. Chicas holds one row per record, including a BLOB
 * picture, and has no key column. Corridas and Reglas each have an autoincrement _id. onCreate
 * builds all three tables. onUpgrade only adds Corridas and Reglas and keeps the existing Chicas
 * table.
 */
package com.proyecto.malecalendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	// Sentencias SQL para crear las tablas
	String createChicasSql = "CREATE TABLE Chicas (nombre TEXT,categoria TEXT,dia TEXT,duracion TEXT,regularidad TEXT,imagen BLOB,consejo INTEGER,fecha TEXT)";
	String createCorridasSql = "CREATE TABLE Corridas (_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT,diaC TEXT,tipoC INTEGER, color TEXT)";
	String createReglasSql = "CREATE TABLE Reglas (_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT,diaD TEXT)";

	/**
	 * Callers pass the database name and version. AddGirlFragment uses DBChicas with version 2.
	 */
	public DatabaseHelper(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(contexto, nombre, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creamos las tablas
		db.execSQL(createChicasSql);
		db.execSQL(createCorridasSql);
		db.execSQL(createReglasSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
		// Se crean las tablas nuevas
		db.execSQL(createCorridasSql);
		db.execSQL(createReglasSql);
	}
}
