/*
 * Serializable payload of one sync exchange, grouping card boxes, changed cards, temporary id
 * mappings, folders and packages with score and timestamp values.
 */
package com.belvifen.cards.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SyncContent implements Serializable {
    private static final long serialVersionUID = -4927387995675185622L;
    public String checksum;
    public int lastSync;
    /**
     * The lists start out empty instead of null, so callers can iterate over or add to a newly
     * built instance without checking for null.
     */
    public ArrayList<CardBox> activecardboxes = new ArrayList<>();
    public ArrayList<CardBox> inactivecardboxes = new ArrayList<>();
    public ArrayList<CardMapping> mapTmpCardNbr = new ArrayList<>();
    public ArrayList<CategoryMapping> mapTmpCategoryId = new ArrayList<>();
    public ArrayList<Card> syncCards = new ArrayList<>();
    public String serverTimeStamp;
    public int daysInRow;
    public int currentScore;
    public ArrayList<String> messages = new ArrayList<>();
    public ArrayList<Folder> folders = new ArrayList<>();
    public ArrayList<Package> packages = new ArrayList<>();
    public int pushPlanBy;
}
