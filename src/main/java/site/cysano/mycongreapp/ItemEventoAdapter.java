/*
 * Shows a list of ItemEvento rows in a RecyclerView. onCreateViewHolder inflates item_evento and
 * keeps its three text views in an EventoViewHolder, and onBindViewHolder copies one item's fecha,
 * titulo and descripcion into them. Rows carrying the HEADER title are drawn as section headings.
 * The adapter keeps the list it was given rather than a copy, so addAll appends to that same list
 * and then redraws.
 */
package site.cysano.mycongreapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ItemEventoAdapter extends RecyclerView.Adapter<ItemEventoAdapter.EventoViewHolder>
{
    private ArrayList<ItemEvento> eventoList;


    public static class EventoViewHolder extends RecyclerView.ViewHolder
    {
        public TextView fecha;
        public TextView titulo;
        public TextView descripcion;

        public EventoViewHolder(View itemView)
        {
            super(itemView);
            fecha = itemView.findViewById(R.id.fecha);
            titulo = itemView.findViewById(R.id.titulo);
            descripcion = itemView.findViewById(R.id.descripcion);
        }
    }

    public ItemEventoAdapter(ArrayList<ItemEvento> eventoList)
    {
        this.eventoList = eventoList;
    }

    @Override
    public EventoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evento, parent, false);
        return new EventoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EventoViewHolder holder, int position)
    {
        ItemEvento itemEvento = eventoList.get(position);
        holder.fecha.setText(itemEvento.getFecha());
        holder.titulo.setText(itemEvento.getTitulo());

        // When this matches, the row shows only its fecha text, which holds the section name, in
        // navy. Other rows set black explicitly because a recycled holder keeps the colour from
        // its last bind.
        if (itemEvento.getTitulo() == "HEADER")
        {
            holder.titulo.setText("");
            holder.fecha.setTextColor(Color.parseColor("navy"));
        }
        else
            holder.fecha.setTextColor(Color.parseColor("black"));

        holder.descripcion.setText(itemEvento.getDescripcion());
    }

    @Override
    public int getItemCount() {
        return eventoList.size();
    }

    public void addAll(ArrayList<ItemEvento> lista)
    {
        eventoList.addAll(lista);
        notifyDataSetChanged();
    }
}
