package com.elvatia.toolsweb;

/**
 * LoadListener para cargar HTML
 *
 * */
public class LoadListener {

    public void processHTML(String html) {
    }
}
