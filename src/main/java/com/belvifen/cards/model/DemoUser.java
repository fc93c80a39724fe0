/*
 * Serializable holder for a user's name, mail, password and id.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class DemoUser implements Serializable {

    public String userName;
    public String userMail;
    public String password;
    public int userId;

}
