/*
 * Serializable folder model with exam settings, a key and name, a rented-until value and a package
 * reference. Every field has a plain getter and setter.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Folder implements Serializable {

	public int numOfCardsInExam;
	public int pointsToPass;
	public boolean negativeScores;
	public String folderKey;
	public String folderName;
	public boolean undeletable;
	public int rentedUntil;
	public int copyOfPackage;

    public int getNumOfCardsInExam() {
        return numOfCardsInExam;
    }

    public void setNumOfCardsInExam(int numOfCardsInExam) {
        this.numOfCardsInExam = numOfCardsInExam;
    }

    public int getPointsToPass() {
        return pointsToPass;
    }

    public void setPointsToPass(int pointsToPass) {
        this.pointsToPass = pointsToPass;
    }

    public boolean isNegativeScores() {
        return negativeScores;
    }

    public void setNegativeScores(boolean negativeScores) {
        this.negativeScores = negativeScores;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public void setFolderKey(String folderKey) {
        this.folderKey = folderKey;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isUndeletable() {
        return undeletable;
    }

    public void setUndeletable(boolean undeletable) {
        this.undeletable = undeletable;
    }

    public int getRentedUntil() {
        return rentedUntil;
    }

    public void setRentedUntil(int rentedUntil) {
        this.rentedUntil = rentedUntil;
    }

    public int getCopyOfPackage() {
        return copyOfPackage;
    }

    public void setCopyOfPackage(int copyOfPackage) {
        this.copyOfPackage = copyOfPackage;
    }

    /**
     * Returns the same field as isNegativeScores; both getter names read negativeScores.
     */
    public boolean getNegativeScores() {
        return negativeScores;
    }

    /**
     * Gives the folder name, which can be null, so that a folder shows its name wherever it is
     * turned into text.
     */
    @Override
	public String toString() {
		return this.folderName;
	}
	

	}
