/*
 * Serializable full user profile made of plain public fields. It covers identity, account status,
 * privacy choices, study preferences, counters and flags that control visibility.
 */
package com.belvifen.cards.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class UserProfile implements Serializable {
    /**
     * A fixed serialVersionUID keeps older serialized profiles readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = -51404497821680432L;
    public long userId;
    public String userName;
    public String userGender;
    public String avatar;
    public String userFirstName;
    public String userLastName;
    public String userText;
    public boolean isFriend;
    /**
     * pro_till is stored as text while trial_till is a Date, so the two end dates need different
     * handling when they are parsed or compared.
     */
    public String pro_till;
    public boolean pro_user;
    public boolean trial_user;
    public boolean trial_user_expired;
    public Date trial_till;
    public String lastSync;
    public CardBox cardsets[];
    public String privacyLearning;
    public int deactivateCardFromLevel;
    public int numOfUnseenNotifications;
    public String privacyProfile;
    public String privacyMail;
    public boolean allowNewsletters;
    public String schedulePauseDays;
    public String ssoUniName;
    public int newQuestionsPerDay;
    public boolean hideInRanking;
    public String viewFontSize;
    public boolean hidePartiallyButton;
    public boolean hidePartiallyButtonConfigured;
    public boolean increaseStudyLevelAlways;
    public boolean switchScheduleToNotKnown;
    public int notKnownLimit;
    public boolean addCardsForTargetDate;
    public boolean downgradeOneLevel;
    public boolean multipleChoiceRandom;
    public int questionsPerDay;
    public int currentScore;
    /**
     * daysInRow starts at 0 and messages starts as an empty list, so a newly constructed profile
     * reports no streak and no messages instead of null.
     */
    public int daysInRow = 0;
    public ArrayList<String> messages = new ArrayList<>();
    public String fieldOfInterest;
    public int numOfCreatedCardboxes;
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
    public boolean enableGoogleAnalytics;
    public boolean shopVisible;
}
