package com.brirafen.gd.OTAU;

/** One CS key of the stick's configuration: where its value of length bytes sits in the image. */
public class CskeyItem {
    public String name;
    public int id;
    public int offset;
    public int length;
    public byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[length];
    }
}
