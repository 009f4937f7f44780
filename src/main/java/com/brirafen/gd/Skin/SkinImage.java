/*
 * Plain holder for an asset image's index, asset path and name.
 */
package com.brirafen.gd.Skin;

public class SkinImage
{
    public int fileIdx;

    public String filePath;
    
    public String fileName;

}
