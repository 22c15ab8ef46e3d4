/*
 * Holds this client's view of an online game: its own name, role and master flag, the game name
 * and mode, the pending card key and the card data in WordsData. Players are kept as two parallel
 * lists, user names and their role numbers, and index 0 is the master. NetworkConnection fills it
 * from poll replies, and update_role_arrays sorts the names into four lists by role.
 */
package com.obdadex.codenames;

import java.util.ArrayList;
import java.util.List;

class NetworkData {
    private String gameName = "";
    private String userName = "";
    private int role = -1;
    private int mode = -1;
    /**
     * -1 means no card awaits confirmation.
     */
    private int cardToConfirm = -1;

    private boolean master = false;

    WordsData wordsData = new WordsData();
    private List<String> users = new ArrayList<>(); // 0 - is MASTER
    private List<Integer> usersRole = new ArrayList<>();

    List<String> blueCaptain = new ArrayList<>();
    List<String> pinkCaptain = new ArrayList<>();
    List<String> blueGuessers = new ArrayList<>();
    List<String> pinkGuessers = new ArrayList<>();

    NetworkData() {
        update_role_arrays();
    }

    /**
     * Walks usersRole and adds the user at the same index to one of four role lists, skipping
     * unknown role numbers. users must be at least as long as usersRole; own role is reloaded
     * whenever the own name is listed.
     */
    void update_role_arrays (){
        blueGuessers.clear();
        pinkGuessers.clear();
        blueCaptain.clear();
        pinkCaptain.clear();

        int temp;

        for (int i=0; i<usersRole.size(); ++i) {
            temp = usersRole.get(i);

            if (temp == GlobalData.BLUE_CAPTAIN) {
                blueCaptain.add(users.get(i));
            } else if (temp == GlobalData.PINK_CAPTAIN) {
                pinkCaptain.add(users.get(i));
            } else if (temp == GlobalData.BLUE_GUESSER) {
                blueGuessers.add(users.get(i));
            } else if (temp == GlobalData.PINK_GUESSER) {
                pinkGuessers.add(users.get(i));
            }
        }

        int index = users.indexOf(userName);
        if (index >= 0) role = usersRole.get(index);
    }

    /**
     * users can hold a fixed-size list from Arrays.asList, whose clear throws; the catch then ends
     * the method with the later fields unchanged. master and role are never reset here.
     */
    void clear(){
        try {
            wordsData.clear();
            gameName = "";
            userName = "";
            users.clear();
            usersRole.clear();
            mode = -1;
            cardToConfirm = -1;
        } catch (UnsupportedOperationException e) {}
    }

    boolean isMaster() {
        return master;
    }

    void setMaster(boolean master) {
        this.master = master;
    }

    String getUserName() {
        return userName;
    }

    void setGameName(String s){
        gameName = s;
    }

    void setMode(int newMode){
        mode = newMode;
    }

    void setUserName(String s){
        userName = s;
    }

    /**
     * Keeps the passed list itself, not a copy.
     */
    void setUsersRole(List<Integer> list){
        usersRole = list;
    }

    void setUsers(List<String> list){
        users = list;
    }

    String getGameName(){
        return gameName;
    }

    List<String> getUsers(){
        return users;
    }

    List<Integer> getUsersRole (){
        return usersRole;
    }

    int getMode(){
        return mode;
    }

    int getCardToConfirm(){
        return cardToConfirm;
    }

    void setCardToConfirm(int key){
        cardToConfirm = key;
    }

    int getRole(){
        return role;
    }

    void setRole(int x){
        role = x;
    }
}
