/*
 * Holds one calendar event as two parallel lists of labels and values plus the name of its icon
 * resource. size() counts labels, and the indexed getters return "" instead of throwing when the
 * index is past the end of its list.
 */
package com.proyecto.malecalendar;

import java.util.ArrayList;

/* Class for storing the information about a calendar event */
public class EventInfo {
    protected ArrayList<String> labels;
    protected ArrayList<String> values;
    protected String imageName; 		//Nombre del icono que se muestra en el calendario

    public EventInfo(){
        imageName = "";
        labels = new ArrayList<String>();
        values = new ArrayList<String>();
    }

    public EventInfo(String name, String icon, ArrayList<String> labels, ArrayList<String> values){
        imageName = icon;
        // clone() makes shallow copies of both lists, so later changes to the caller's lists do
        // not reach this event.
        this.labels = (ArrayList<String>)labels.clone();
        this.values = (ArrayList<String>)values.clone();
    }
    public int size(){
        return labels.size();
    }
    public String getLabel(int index){
        // Checks each list on its own, so a label can exist without a value, and getValue then
        // returns "".
        if (index<labels.size()){
            return labels.get(index);
        }
        else{
            return "";
        }
    }
    public String getValue(int index){
        if (index<values.size()){
            return values.get(index);
        }
        else{
            return "";
        }
    }
    public String getImageName(){
        return imageName;
    }
}
