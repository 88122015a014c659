/*
 * Holds five string fields, coin, price, greater_than, currency and acct, set through a
 * constructor or setters and read through getters; acct has a getter but no setter.
 */
package info.torsarex.torsarex;

public class NotificationJSON {
    private String coin;
    private String price;
    private String greater_than;
    private String currency;
    private String acct;

    /**
     * Leaves every field null until the setters are called.
     */
    public NotificationJSON() {
        // constructor required for serializing
    }

    /**
     * Stores each argument as given, with no parsing or checks, so price stays text.
     */
    public NotificationJSON(String coin, String price, String greater_than, String currency,
                            String acct) {

        this.coin = coin;
        this.price = price;
        this.greater_than = greater_than;
        this.currency =  currency;
        this.acct = acct;

    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getGreater_than() {
        return greater_than;
    }

    public void setGreater_than(String greater_than) {
        this.greater_than = greater_than;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The five-argument constructor is the only place that assigns acct.
     */
    public String getAcct() {
        return acct;
    }

}
