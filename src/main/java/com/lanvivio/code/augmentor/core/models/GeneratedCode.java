package com.lanvivio.code.augmentor.core.models;

/**
 * Code generated for the aug code whose id it carries.
 */
public class GeneratedCode {
    public int id;
    public String content;
    // True for a single inline gen code line in place of a gen code section.
    public boolean inline;
}
