/*
 * Serializable keyword that pairs a number string with its text. toString returns the text, so a
 * keyword shows as its text wherever it becomes a string.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Keyword implements Serializable {

    private static final long serialVersionUID = 123563764147419815L;

    public String keywordNbr;
    public String keywordText;

    /**
     * Stores both values as given, without checking them.
     */
    public Keyword(String nbr, String text) {
        this.keywordNbr = nbr;
        this.keywordText= text;
    }

    @Override
	public String toString() {
		return this.keywordText;
	}

    public String getKeywordNbr() {
        return keywordNbr;
    }

    public String getKeywordText() {
        return keywordText;
    }

    public void setKeywordNbr(String keywordNbr) {
        this.keywordNbr = keywordNbr;
    }

    public void setKeywordText(String keywordText) {
        this.keywordText = keywordText;
    }
}
