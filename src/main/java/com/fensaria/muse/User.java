/*
 * Plain holder for a social user's name and numeric ID, filled by Social.
 */
package com.fensaria.muse;

public class User {
    String name;
    int id;
}
