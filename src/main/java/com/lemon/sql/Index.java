/*
 * Describes a table index: its name, its ordered column entries and a unique flag that starts as
 * true. Each column is stored as text in the form "name asc" or "name desc".
 */
package com.lemon.sql;

import java.util.Vector;

public class Index {
    private String sName = "";
    private Vector vecFields = null;
    private boolean bUnique = true;
    public Index(Table table){
        // Example: for table USER with no indexes yet the name is "IXUSER", and with two indexes
        // it is "IXUSER_1".
        sName = "IX"+table.getName()+
                (table.getIndexCount()==0 ? "":
                 "_"+(table.getIndexCount()-1));
        vecFields= new Vector();
    }

    public Index(String sIndexName){
        sName = sIndexName;
        vecFields= new Vector();
    }

    public void addField(String sFieldName){
        this.addField(sFieldName,true);
    }
    public void addField(String sFieldName ,boolean bAsc){
        vecFields.add(sFieldName + " "+(bAsc?"asc":"desc"));
    }
    public void setUnique(boolean bUnique){
        this.bUnique = bUnique;
    }
    public boolean getUnique(){
        return bUnique;
    }
    public String getName(){
        return sName;
    }
    public int getFieldCount(){
        return vecFields.size();
    }
    public String getField(int nIndex){
        // Positions past the end return null. A negative position throws from Vector.get.
        if (nIndex>=vecFields.size())
            return null;
        else{
            return (String) vecFields.get(nIndex);
        }
    }
}
