// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.ImageType (not served here); Image stores its name.
package com.tl.uic.model;

public enum ImageType {
    IMAGE
}
