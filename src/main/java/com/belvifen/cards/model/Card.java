/*
 * Serializable card model holding question and answer content, learning statistics,
 * multiple-choice answers, categories and keywords. The scheduling methods write into their own
 * fields: calcNewDaysToWait sets daystowait from the user profile, and calcRepetition then reads
 * daystowait to set repetition. The call order therefore matters. The remaining helpers number the
 * multiple-choice answers and turn the answers and categories into JSON or arrays.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.log.AppLog;

import app.prefs.AppSettings;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.ui.TextHelper;
import app.text.TextEscaper;

public class Card implements Serializable {

	private static final long serialVersionUID = -625563764147419815L;

	public String cardBoxNbr;
	public String cardNbr;
	public String copyOf;
	public long createdBy;
	public long created;
	public long updatedTs;

	public String question=""; // html
	public String answer="";
	/**
	 * The plain-text fields are kept next to the html fields, but nothing here keeps the two in
	 * step.
	 */
	public String questionPureText=""; // this is the text from question without html tags
	public String answerPureText="";
	public String questionImage="";
	public String answerImage="";
	public String questionSound="";
	public String answerSound="";
    public String firstTimePlayed;
	public String lastPlayed="";
    public String lastTimeKnown="";

	public int lastPlannedPlayedTs;
	public int knownInPlannedRow;
    public long lastDiscussed;
    public long lastDiscussedBy;
	
	/**
	 * Learning counters filled from outside; of these, only knownInPlannedRow, daystowait and
	 * repetition are read or written by methods in this class.
	 */
	public int knownInRow;
	public int knownLastTime;
	public int delay;
	/**
	 * The due day as an int in yyyyMMdd form, written by calcRepetition.
	 */
	public int repetition;
	/**
	 * The interval in days, written by calcNewDaysToWait and read by calcRepetition.
	 */
	public int daystowait;
    public int timesHalfKnown;
    public int timesKnown;
    public int timesNotKnown;
    public int rating;

	public String latitude;
	public String longitude;
	
	public boolean deleted;
	public boolean favorite=false;
	public long orderIndex;

    public boolean selectedForLearning;

    public String lastPlannedPlayed;

    public boolean multipleChoice;
    /**
     * Each entry's answerNbr should be unique, because the lookups below match on it.
     */
    public ArrayList<MultipleChoice> multipleChoiceAnswers=new ArrayList<MultipleChoice>();

	public ArrayList<Category> categories=new ArrayList<Category>();
    public ArrayList<Keyword> keywords =new ArrayList<Keyword>();


	/**
	 * Returns the lowest number from 1 upward that no answer uses. With answers numbered 1, 2 and
	 * 4 it returns 3, and with an empty or null list it returns 1.
	 */
	public int getAvailableMultipleChoiceAnswerNbr() {
		int result=0;
		if (multipleChoiceAnswers!=null) {
		for (int i=1; i<1000; i++) {
			boolean exists=false;
			for (MultipleChoice c: multipleChoiceAnswers) {
				if (c.answerNbr==i) {
					exists=true;
				}
			}
			if (!exists) return i;
		}
		// This is reached only when all of 1 to 999 are taken, and it then gives 1 again.
		result=1;
		}
		else result=1;
		return result;
	}
	
	/**
	 * Updates the text of every answer with a matching answerNbr. An unknown number or a null list
	 * changes nothing.
	 */
	public void setMultipleChoiceAnswerByAnswerNbr(int nbr,String text) {
		if (multipleChoiceAnswers!=null) {
			for (MultipleChoice m: multipleChoiceAnswers) {
				if (m.answerNbr==nbr) {
					m.text=text;
				}
			}
		}
	}
	
	
	

    // calculate the delay in days for the learning plan
    public int calcNewDaysToWait(Context context) {
        // Starts from 1 so that a missing profile or a negative count gives a one-day wait. Counts
        // 1 to 9 select the profile field of the same rank, and a count of 10 or more selects
        // tenthAddition. For example, knownInPlannedRow 3 returns p.thirdAddition.
        daystowait=1;
        UserProfile p=AppSettings.loadProfile(context);
        if (p==null) return 1;
        if (knownInPlannedRow>=10) {
            daystowait=p.tenthAddition;
        }
        else {
            if (knownInPlannedRow==9) {
                daystowait=p.ninthAddition;
            }
            else {
                if (knownInPlannedRow==8) {
                    daystowait=p.eighthAddition;
                }
                else {
                    if (knownInPlannedRow==7) {
                        daystowait=p.seventhAddition;
                    }
                    else {
                        if (knownInPlannedRow==6) {
                            daystowait=p.sixthAddition;
                        }
                        else {
                            if (knownInPlannedRow==5) {
                                daystowait=p.fifthAddition;
                            }
                            else {
                                if (knownInPlannedRow==4) {
                                    daystowait=p.fourthAddition;
                                }
                                else {
                                    if (knownInPlannedRow==3) {
                                        daystowait=p.thirdAddition;
                                    }
                                    else {
                                        if (knownInPlannedRow==2) {
                                            daystowait=p.secondAddition;
                                        }
                                        else {
                                            if (knownInPlannedRow==1) {
                                                daystowait=p.firstAddition;
                                            }
                                            else {
                                            if (knownInPlannedRow==0) {
                                                daystowait=1;
                                            }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                 }
            }
        }
        return daystowait;
    }



    // calculate date when the plan card should be played
    public int calcRepetition() {
        // Adds daystowait to the current day and encodes the result as a yyyyMMdd int, so later
        // days compare as larger numbers. A daystowait of 0 gives today.
        repetition=0;
        final Date now = Calendar.getInstance().getTime();
        final DateFormat dt = new SimpleDateFormat("yyyyMMdd");
        Calendar duedate = Calendar.getInstance();
        duedate.setTime(now);
        duedate.add(Calendar.DATE, daystowait);
        repetition=Integer.parseInt(dt.format(duedate.getTime()));
        AppLog.log("*** The repetition was calculated: "+repetition);
        return repetition;
    }

    /**
     * Builds a JSON array with categoryId, categoryName and preselected for each category, in the
     * same shape as CardBox.categoriesAsJSON. A null list gives "[]".
     */
    public String categoriesAsJSON() {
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

    // JSON array of the multiple choice answers
    public JsonArray multipleChoiceAnswersAsJsonArray() {
    // Answer texts pass through TextEscaper before they go into the JSON. The category names in
    // categoriesAsJSON are not escaped.
    JsonArray arr=new JsonArray();
    if (multipleChoiceAnswers!=null) {
    for(MultipleChoice m: multipleChoiceAnswers) {
    JsonObject o=new JsonObject();
    o.addProperty("text", TextEscaper.escape(m.text));
    o.addProperty("correct", m.correct);
    o.addProperty("answerNbr", m.answerNbr);
    arr.add(o);
    }
    }
    return arr;
}

// just return a string array of the category names, starting at index 1
public String[] getCategoriesAsArray() {
    // Slot 0 stays null and the plain-text names fill slots 1 to size, so two categories give an
    // array of length 3.
    String s[]=new String[categories.size()+1];
    for (int i=1; i<=categories.size(); i++) {
        s[i]=TextHelper.toPlainText(categories.get(i-1).categoryName);
    }
    return s;
}

}
