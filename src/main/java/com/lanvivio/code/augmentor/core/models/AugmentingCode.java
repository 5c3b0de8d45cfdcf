package com.lanvivio.code.augmentor.core.models;

import java.util.List;

/**
 * One aug code section, as handed to the code generator.
 */
public class AugmentingCode {

    /**
     * One line of the section: its Token type code and the text after its marker.
     */
    public static class Block {
        public int type;
        public String content;
    }

    // Index of the section's aug code token.
    public int id;
    public int lineNumber;
    public String indent;
    public List<Block> blocks;
}
