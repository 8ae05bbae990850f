/*
 * Holds the three strings of one list row, set once in the constructor and only read back through
 * getters; there are no setters, so changing a row means building a new one.
 */
package site.cysano.mycongreapp;

/**
 * One row of the list: an event or calendar entry, or a section header (titulo "HEADER").
 */
public class ItemEvento
{
    private String fecha;
    private String titulo;
    private String descripcion;

    public ItemEvento(String fecha, String titulo, String descripcion)
    {
        this.fecha = fecha;
        this.titulo = titulo;
        this.descripcion = descripcion;
    }

    public String getFecha()
    {
        return fecha;
    }

    public String getTitulo()
    {
        return titulo;
    }

    public String getDescripcion()
    {
        return descripcion;
    }
}
