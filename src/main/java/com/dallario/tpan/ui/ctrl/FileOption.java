/*
 * Holds one file chooser entry (a name, a path, an icon resource id, a directory flag and two Long
 * values) and orders entries by name ignoring case, so a sorted list of them comes out
 * alphabetical.
 */
package com.dallario.tpan.ui.ctrl;

public class FileOption implements Comparable<FileOption> {
    private String name;
    private Long data;
    private String path;
    private Integer iconId;
    private Boolean m_isDir;
    private Long date;

    public FileOption(String n,Long d,String p, Long dt, Integer id, Boolean isDir){
        name = n;
        data = d;
        path = p;
        date = dt;
        iconId = id;
        m_isDir = isDir;
    }
    
    public Boolean isDir() {
        return m_isDir;
    }
    
    public String getName(){
        return name;
    }
    public Long getData(){
        return data;
    }
    public String getPath(){
        return path;
    }
    public Integer getIconId(){
    	return iconId;
    }
    
    public void setIconId(Integer iconId)
    {
    	this.iconId = iconId;
    }
    
    /**
     * A null name on this entry throws IllegalArgumentException; a null name on the other entry
     * fails with a NullPointerException inside toLowerCase.
     */
    public int compareTo(FileOption o) {
        if(this.name != null)
            return this.name.toLowerCase().compareTo(o.getName().toLowerCase()); 
        else 
            throw new IllegalArgumentException();
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
