/*
 * Holds app-wide mutable state in one Application subclass: sign-in flags, cached response
 * strings, update timestamps, display options and lists of per-coin values. Each value has its own
 * getter and setter, and no method does more than read or write one field. Because of that, no
 * call order is required, and a getter returns whatever the last setter stored or else the initial
 * value below. Lists are handed out and taken in by reference, so a change to a returned list is
 * seen by every other caller.
 */
package info.torsarex.torsarex;

import android.app.Application;

import java.util.ArrayList;

/**
 * Extending Application means Android keeps one instance per process when this is the declared
 * application class, and components reach it through their context. Nothing here writes to
 * storage, so every field returns to its initializer when the process restarts.
 */
public class GV extends Application {

    /**
     * These are Boolean objects, not primitives, so a setter given null stores null. A caller that
     * unboxes the getter's result in a condition would then throw NullPointerException.
     */
    private Boolean letMeIn = false, goodTouchID = false;
    /**
     * This is the only field without an initializer, so getDisplayWidth returns null until
     * setDisplayWidth is called. Check for null before unboxing it.
     */
    private Integer displayWidth;
    /**
     * Each response string starts empty rather than null, so callers can test its length or
     * compare it before any response is stored.
     */
    private String responseSummary = "", responseInCharts = "", responseGains = "", responseTrends = "", responseBalance = "";
    private Boolean trendsDateIsOld = false;
    private Long reloadPause = 0L;
    private String appMssg = "";
    /**
     * Both timestamps start at 0L and stay there until a setter writes them, so zero means no
     * value has been recorded yet.
     */
    private Long lastUpdate = 0L, lastUpdateTrends = 0L;
    private String dateOfUpdate = "", dateOfUpdateTrends = "";
    private String  userCURRENCY = "", twoStepUser = "", twoStepPass = "", currentAcct = "", wantsToLogOut = "";
    private Boolean justSwitchedAccounts = false, justLeftSettings = false;
    private Boolean showGainsInBTC = false, showChartsInBTC = false, showChartAllData = false;
    /**
     * Every list starts empty, not null, and stays non-null unless a setter is passed null.
     */
    private ArrayList<String> list_coinsInPortfolio = new ArrayList<>();
    /**
     * These defaults hold until a setter overrides them: balance grouping starts as "exchange" and
     * the second calculator currency as "BTC".
     */
    private String groupBalanceBy = "exchange", calcCur2 = "BTC";
    private Boolean excludeDepWithInBalance = false, justResumedBalanceFragment = false;
    /**
     * This starts at 1.0, not zero, so a calculation that reads it before any setter runs uses one
     * unit.
     */
    private Double calcAmount1 = 1.0;
    private ArrayList<String> list_coinGains = new ArrayList<>();
    private ArrayList<Double> list_costPerUnit = new ArrayList<>();
    /**
     * These lists are separate objects, and nothing in this class keeps their sizes or order in
     * step. Code that reads them by a shared index must fill them together.
     */
    private ArrayList<String> list_coin = new ArrayList<>();
    private ArrayList<Integer> list_image = new ArrayList<>();
    private ArrayList<Double> list_amount = new ArrayList<>();
    private ArrayList<Double> list_valueCur = new ArrayList<>();
    private ArrayList<Double> list_valueBtc = new ArrayList<>();
    private ArrayList<Double> list_priceCur = new ArrayList<>();
    private ArrayList<Double> list_priceBtc = new ArrayList<>();
    private ArrayList<Double> list_priceChange = new ArrayList<>();
    private ArrayList<String> list_usrCur = new ArrayList<>();
    private String currentAcctID = "";

    public Boolean getLetMeIn() {
        return letMeIn;
    }

    public void setLetMeIn(Boolean letMeIn) {
        this.letMeIn = letMeIn;
    }

    public Boolean getGoodTouchID() {
        return goodTouchID;
    }

    public void setGoodTouchID(Boolean goodTouchID) {
        this.goodTouchID = goodTouchID;
    }

    public String getResponseSummary() {
        return responseSummary;
    }

    /**
     * Unlike setResponseBalance, this setter returns the value it stored, so a caller can assign
     * and use the string in one expression. The next three response setters work the same way.
     */
    public String setResponseSummary(String responseSummary) {
        this.responseSummary = responseSummary;
        return responseSummary;
    }

    public String getResponseInCharts() {
        return responseInCharts;
    }

    public String setResponseInCharts(String responseInCharts) {
        this.responseInCharts = responseInCharts;
        return responseInCharts;
    }

    public String getResponseGains() {
        return responseGains;
    }

    public String setResponseGains(String responseGains) {
        this.responseGains = responseGains;
        return responseGains;
    }

    public String getResponseTrends() {
        return responseTrends;
    }

    public String setResponseTrends(String responseTrends) {
        this.responseTrends = responseTrends;
        return responseTrends;
    }

    public String getResponseBalance() {
        return responseBalance;
    }

    /**
     * This setter returns nothing, unlike the four response setters above it.
     */
    public void setResponseBalance(String responseBalance) {
        this.responseBalance = responseBalance;
    }

    public Boolean getTrendsDateIsOld() {
        return trendsDateIsOld;
    }

    public void setTrendsDateIsOld(Boolean trendsDateIsOld) {
        this.trendsDateIsOld = trendsDateIsOld;
    }

    public Long getReloadPause() {
        return reloadPause;
    }

    public void setReloadPause(Long reloadPause) {
        this.reloadPause = reloadPause;
    }

    public String getAppMssg() {
        return appMssg;
    }

    public void setAppMssg(String appMssg) {
        this.appMssg = appMssg;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Long getLastUpdateTrends() {
        return lastUpdateTrends;
    }

    public void setLastUpdateTrends(Long lastUpdateTrends) {
        this.lastUpdateTrends = lastUpdateTrends;
    }

    public String getDateOfUpdate() {
        return dateOfUpdate;
    }

    public void setDateOfUpdate(String dateOfUpdate) {
        this.dateOfUpdate = dateOfUpdate;
    }

    public String getDateOfUpdateTrends() {
        return dateOfUpdateTrends;
    }

    public void setDateOfUpdateTrends(String dateOfUpdateTrends) {
        this.dateOfUpdateTrends = dateOfUpdateTrends;
    }

    public String getUserCURRENCY() {
        return userCURRENCY;
    }

    public void setUserCURRENCY(String userCURRENCY) {
        this.userCURRENCY = userCURRENCY;
    }

    public String getTwoStepUser() {
        return twoStepUser;
    }

    public void setTwoStepUser(String twoStepUser) {
        this.twoStepUser = twoStepUser;
    }

    public String getTwoStepPass() {
        return twoStepPass;
    }

    public void setTwoStepPass(String twoStepPass) {
        this.twoStepPass = twoStepPass;
    }

    /**
     * currentAcct and currentAcctID are separate fields, so setting one leaves the other
     * unchanged. Callers that switch accounts must update both.
     */
    public String getCurrentAcct() {
        return currentAcct;
    }

    public void setCurrentAcct(String currentAcct) {
        this.currentAcct = currentAcct;
    }

    public Boolean getJustSwitchedAccounts() {
        return justSwitchedAccounts;
    }

    /**
     * Nothing in this class clears the flag. It stays true until a caller passes false, and
     * justLeftSettings and justResumedBalanceFragment behave the same way.
     */
    public void setJustSwitchedAccounts(Boolean justSwitchedAccounts) {
        this.justSwitchedAccounts = justSwitchedAccounts;
    }

    public String getWantsToLogOut() {
        return wantsToLogOut;
    }

    /**
     * This is a String, not a Boolean, and it starts empty, so an empty value is the unset state.
     */
    public void setWantsToLogOut(String wantsToLogOut) {
        this.wantsToLogOut = wantsToLogOut;
    }

    public Boolean getShowGainsInBTC() {
        return showGainsInBTC;
    }

    public void setShowGainsInBTC(Boolean showGainsInBTC) {
        this.showGainsInBTC = showGainsInBTC;
    }

    public Boolean getShowChartsInBTC() {
        return showChartsInBTC;
    }

    public void setShowChartsInBTC(Boolean showChartsInBTC) {
        this.showChartsInBTC = showChartsInBTC;
    }

    public Boolean getShowChartAllData() {
        return showChartAllData;
    }

    public void setShowChartAllData(Boolean showChartAllData) {
        this.showChartAllData = showChartAllData;
    }

    public Boolean getJustLeftSettings() {
        return justLeftSettings;
    }

    public void setJustLeftSettings(Boolean justLeftSettings) {
        this.justLeftSettings = justLeftSettings;
    }

    public Integer getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(Integer displayWidth) {
        this.displayWidth = displayWidth;
    }

    /**
     * This returns the stored list itself, not a copy. Adding to or clearing it changes shared
     * state without any setter being called.
     */
    public ArrayList<String> getList_coinsInPortfolio() {
        return list_coinsInPortfolio;
    }

    /**
     * This replaces the stored reference. A list obtained earlier from the getter is no longer the
     * stored one, so later changes to it are not seen here, and passing null makes the getter
     * return null.
     */
    public void setList_coinsInPortfolio(ArrayList<String> list_coinsInPortfolio) {
        this.list_coinsInPortfolio = list_coinsInPortfolio;
    }

    public String getGroupBalanceBy() {
        return groupBalanceBy;
    }

    public void setGroupBalanceBy(String groupBalanceBy) {
        this.groupBalanceBy = groupBalanceBy;
    }

    public Boolean getExcludeDepWithInBalance() {
        return excludeDepWithInBalance;
    }

    public void setExcludeDepWithInBalance(Boolean excludeDepWithInBalance) {
        this.excludeDepWithInBalance = excludeDepWithInBalance;
    }

    public Boolean getJustResumedBalanceFragment() {
        return justResumedBalanceFragment;
    }

    public void setJustResumedBalanceFragment(Boolean justResumedBalanceFragment) {
        this.justResumedBalanceFragment = justResumedBalanceFragment;
    }

    public String getCalcCur2() {
        return calcCur2;
    }

    public void setCalcCur2(String calcCur2) {
        this.calcCur2 = calcCur2;
    }

    public Double getCalcAmount1() {
        return calcAmount1;
    }

    public void setCalcAmount1(Double calcAmount1) {
        this.calcAmount1 = calcAmount1;
    }

    /**
     * The gains list holds strings while the cost-per-unit list below holds doubles, so the two
     * cannot be read through one shared type.
     */
    public ArrayList<String> getList_coinGains() {
        return list_coinGains;
    }

    public void setList_coinGains(ArrayList<String> list_coinGains) {
        this.list_coinGains = list_coinGains;
    }

    public ArrayList<Double> getList_costPerUnit() {
        return list_costPerUnit;
    }

    public void setList_costPerUnit(ArrayList<Double> list_costPerUnit) {
        this.list_costPerUnit = list_costPerUnit;
    }

    public ArrayList<String> getList_coin() {
        return list_coin;
    }

    /**
     * Like the other list setters, this swaps the reference without copying it. The caller keeps a
     * live handle on the list it passed, and later edits through that handle show up here.
     */
    public void setList_coin(ArrayList<String> list_coin) {
        this.list_coin = list_coin;
    }

    public ArrayList<Integer> getList_image() {
        return list_image;
    }

    /**
     * This list holds Integer values, the only integer-typed list in the class.
     */
    public void setList_image(ArrayList<Integer> list_image) {
        this.list_image = list_image;
    }

    public ArrayList<Double> getList_amount() {
        return list_amount;
    }

    public void setList_amount(ArrayList<Double> list_amount) {
        this.list_amount = list_amount;
    }

    public ArrayList<Double> getList_valueCur() {
        return list_valueCur;
    }

    public void setList_valueCur(ArrayList<Double> list_valueCur) {
        this.list_valueCur = list_valueCur;
    }

    public ArrayList<Double> getList_valueBtc() {
        return list_valueBtc;
    }

    public void setList_valueBtc(ArrayList<Double> list_valueBtc) {
        this.list_valueBtc = list_valueBtc;
    }

    public ArrayList<Double> getList_priceCur() {
        return list_priceCur;
    }

    public void setList_priceCur(ArrayList<Double> list_priceCur) {
        this.list_priceCur = list_priceCur;
    }

    public ArrayList<Double> getList_priceBtc() {
        return list_priceBtc;
    }

    public void setList_priceBtc(ArrayList<Double> list_priceBtc) {
        this.list_priceBtc = list_priceBtc;
    }

    public ArrayList<Double> getList_priceChange() {
        return list_priceChange;
    }

    public void setList_priceChange(ArrayList<Double> list_priceChange) {
        this.list_priceChange = list_priceChange;
    }

    public ArrayList<String> getList_usrCur() {
        return list_usrCur;
    }

    public void setList_usrCur(ArrayList<String> list_usrCur) {
        this.list_usrCur = list_usrCur;
    }

    /**
     * This starts as an empty string, so an empty value means no account id has been stored yet.
     */
    public String getCurrentAcctID() {
        return currentAcctID;
    }

    /**
     * Setting this does not update currentAcct. Both must be written whenever the active account
     * changes.
     */
    public void setCurrentAcctID(String currentAcctID) {
        this.currentAcctID = currentAcctID;
    }



}
