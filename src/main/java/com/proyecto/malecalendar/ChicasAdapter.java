/*
 * Binds a list of records to list rows that show the photo, name and category. Rows are reused
 * when Android passes a recycled view, and only the field values are rebound. Each row's graph
 * icon opens the Historial screen: the click resets MainActivity.lockOn to 0, encodes the record's
 * photo as PNG bytes, and passes those bytes with the name as intent extras. getItemId returns
 * each record's own identifier instead of its position.
 */
package com.proyecto.malecalendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Clase para completar la listview de chicas
 */
public class ChicasAdapter extends BaseAdapter {
	protected Activity activity;
	protected ArrayList<Chica> chicas;

	/**
	 * Keeps the given list itself, so the adapter always reads the caller's current list contents.
	 */
	public ChicasAdapter(Activity activity, ArrayList<Chica> chicas) {
		this.activity = activity;
		this.chicas = chicas;
	}

	public int getCount() {
		return chicas.size();
	}

	public Object getItem(int arg0) {
		return chicas.get(arg0);
	}

	public long getItemId(int position) {
		return chicas.get(position).getIdentifier();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A new row is inflated only when there is no recycled view to reuse.
		if (vi == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.list_item_chicas, null);
		}
		final Chica chica = chicas.get(position);

		ImageView img = (ImageView) vi.findViewById(R.id.imagenChica);
		img.setImageBitmap(chica.getFoto());

		TextView nombre = (TextView) vi.findViewById(R.id.nombreChica);
		nombre.setText(chica.getNombre());

		TextView categoria = (TextView) vi.findViewById(R.id.tipoChica);
		categoria.setText(chica.getCategoria());

		ImageView graph = (ImageView) vi.findViewById(R.id.imagenGrafico);
		// The listener captures this row's record, so a recycled row is given a new listener for
		// its new record.
		graph.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				MainActivity.lockOn=0;
				Bitmap icon = chica.getFoto();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// getFoto must be non-null here, because the photo is compressed before Historial
				// starts.
				icon.compress(Bitmap.CompressFormat.PNG, 100, stream);

				byte[] byteArray = stream.toByteArray();

				Intent intent = new Intent(v.getContext(), Historial.class);
				intent.putExtra("nombre", chica.getNombre());
				intent.putExtra("foto", byteArray);

				v.getContext().startActivity(intent);
			}
		});
		return vi;
	}
}
