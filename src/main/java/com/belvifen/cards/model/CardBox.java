/*
 * Serializable model of a card box: identity, permission option strings, languages, daily new-card
 * counters, ten interval additions, statistics, its cards and its categories. The category helpers
 * read the categories list to split ids by preselected, to list plain-text names or ids by
 * position, or to build a JSON array.
 */
package com.belvifen.cards.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import app.ui.TextHelper;

public class CardBox implements Serializable {

	private static final long serialVersionUID = 8987731828081837439L;

	/**
	 * Plain data fields; the methods of this class read only categories and cardBoxName.
	 */
	public int merchantKey;
	public String merchantName;
	public String cardBoxNbr;
    public String cardBoxName;
    public String folderName;
    public int folderKey;
    public String editOption;
	public String addOption;
    public String applyOption;
    public String viewOption;
    public String inviteOption;

    public String answerLanguage;
    public String questionLanguage;
    public boolean compareAutomatically;
    public boolean forceSingleChoice;

    public int lastDateNewCardsStudied;
    public int thisDateNumOfNewCardsStudied;
    public int recommendedNewPerDay;

	public int creatorId;
	public String creatorName;
	
	/**
	 * Ten interval values named like the UserProfile fields that Card.calcNewDaysToWait reads.
	 */
	public int firstAddition;
	public int secondAddition;
	public int thirdAddition;
	public int fourthAddition;
	public int fifthAddition;
    public int sixthAddition;
    public int seventhAddition;
    public int eighthAddition;
    public int ninthAddition;
    public int tenthAddition;
    public int numOfCards;
	public int numOfLearned;
	public int numOfLearners;
	public String userTime;
	
	public long created;
	public int vendorKey;
    public int targetDate;
    public int daysLeftTillTarget;

    public String vendorName;
	public String lastUpdated;
	public boolean deleted;
    public boolean active;
    public boolean inviteAllowed;
    public boolean editAllowed;
	public boolean addAllowed;
	public int directCopyOf;

	public boolean bought;

    public boolean customScheduleActive;

    public String cardBoxDescriptionMobile;

    public int daysLeftTillAllMustBeSeen;
    public int secondsPerCard;

	/**
	 * Starts as null, whereas categories starts as an empty list.
	 */
	public ArrayList<Card> cards;
	public ArrayList<Category> categories=new ArrayList<Category>();

    public int stepZero,stepOne,stepTwo,stepThree,stepFour,stepFive,stepNotLearned;

    protected HashMap<String,String> publisher =new HashMap<String,String>();


	/**
	 * Returns the box name, which can be null.
	 */
	@Override
	public String toString() {
		return this.cardBoxName;
	}
	
	/**
	 * Collects the ids of the categories that are not preselected, in list order. Together with
	 * getSelectedCategoriesAsArray it splits every id exactly once.
	 */
	public Object[] getNonselectedCategoriesAsArray() {
		ArrayList<String> nonselectedIds=new ArrayList<String>();
		for (int i=0; i<categories.size(); i++) {
			if (!categories.get(i).preselected) {
				nonselectedIds.add(categories.get(i).categoryId);
			}
		}
		return nonselectedIds.toArray();
	}
	
	public Object[] getSelectedCategoriesAsArray() {
		ArrayList<String> selectedIds=new ArrayList<String>();
		for (int i=0; i<categories.size(); i++) {
			if (categories.get(i).preselected) {
				selectedIds.add(categories.get(i).categoryId);
			}
		}
		return selectedIds.toArray();
	}
	
	/**
	 * Unlike Card.getCategoriesAsArray, this array starts at index 0 and has no empty first slot.
	 */
	public String[] getCategoriesAsArray() {
		String s[]=new String[categories.size()];
		for (int i=0; i<categories.size(); i++) {
			s[i]=TextHelper.toPlainText(categories.get(i).categoryName);
		}
		return s;
	}

    /**
     * Holds the ids in the same order as getCategoriesAsArray, so index i refers to the same
     * category in both arrays.
     */
    public String[] getCategoryIdsAsArray() {
        String s[]=new String[categories.size()];
        for (int i=0; i<categories.size(); i++) {
            s[i]=categories.get(i).categoryId;
        }
        return s;
    }


    // return the JSON string of all categories
    public String categoriesAsJSON() {
        // A null list gives "[]". Each object holds the same three fields as
        // Card.categoriesAsJSON.
        JsonArray arr=new JsonArray();
        if (categories!=null) {
            for(Category c: categories) {
                JsonObject o=new JsonObject();
                o.addProperty("categoryId", c.categoryId);
                o.addProperty("categoryName", c.categoryName);
                o.addProperty("preselected", c.preselected);
                arr.add(o);
            }
        }
        return arr.toString();
    }

}
