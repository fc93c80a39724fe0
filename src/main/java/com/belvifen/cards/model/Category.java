package com.belvifen.cards.model;

import java.io.Serializable;

public class Category implements Serializable,Comparable<Category> {

	private static final long serialVersionUID = -7503296595510848049L;
	
	public String categoryId="0";
	public String cardBoxNbr;
	public String categoryName;
	public long created;
	public boolean undeletable;
	public boolean preselected;
	
	
	// sort by the numeric prefix if both names have one, otherwise by name
    @Override
    public int compareTo(final Category c) {
        // Mixing a prefixed and an unprefixed name falls back to plain string order.
        if(this.getNumericPrefix() != null && c.getNumericPrefix() != null) {
            return this.getNumericPrefix() - c.getNumericPrefix();
        } else {
            return this.categoryName.compareTo(c.categoryName);
        }
    }

    private Integer getNumericPrefix() {
    Integer prefix = null;
    if (categoryName.length() > 0)
    {
        // The longest leading number counts: "12 Intro" and "12" give 12, "Intro" gives null;
        // categoryName must not be null.
        for (int x = 1; x <= categoryName.length(); x++)
        {
            String str = categoryName.substring(0, x);
            try
            {
                prefix = Integer.parseInt(str);
            }
            catch (NumberFormatException e)
            {
                break;
            }
        }
    }
    return prefix;
}
	
	@Override
	public String toString() {
		return this.categoryName;
	}
	

	}
