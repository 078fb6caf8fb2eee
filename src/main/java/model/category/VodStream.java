package model.category;

import java.io.Serializable;

/** A movie of a VodCategory. */
public class VodStream implements Serializable {
    public String name;
    public String streamId;
    public String icon;
    public String extension;
}
