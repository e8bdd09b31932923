/*
 * Named anchor position whose fields are all public and mutable.
 */
package com.jalvolix.ar;

public class TagAnchor {
    public String name;
    public float positionX;
    public float positionY;
    public float positionZ;
}
