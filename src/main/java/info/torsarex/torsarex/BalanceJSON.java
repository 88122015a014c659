/*
 * Holds a parsed balance response: a response code, an untyped details object, a coin balance and
 * group details. The balance and group details are given only through the full constructor and
 * have no getters; only the response code and details are exposed. The nested classes expose their
 * values through getters alone.
 */
package info.torsarex.torsarex;

import java.io.Serializable;

public class BalanceJSON {

    private Object details;

    private String response_code;

    private BalanceData balance;
    private DetailsBData groupdetails;

    /**
     * Leaves every field null, so both getters return null.
     */
    public BalanceJSON () {
    }


    public BalanceJSON (
            String response_code,
            Object details,
            DetailsBData groupdetails,
            BalanceData balance

    ) {
        this.response_code= response_code;
        this.details = details;
        this.balance = balance;
        this.groupdetails = groupdetails;
    }

    public class BalanceData implements Serializable {
        double amount;
        int image;
        double value_btc;
        double value_cur;

        public double getAmount() {
            return amount;
        }

        public int getImage() {
            return image;
        }

        public double getValue_cur(){
            return value_cur;
        }

        public double getValue_btc(){
            return value_btc;
        }
    }

    /**
     * Pairs a coin name with its BalanceData.
     */
    public class DetailsBData implements Serializable {
        String coin;
        BalanceData coinBalance;

        public String getCoin() {
            return coin;
        }

        public BalanceData getCoinBalance(){
            return coinBalance;
        }
    }

    public String getResponse_code() {
        return response_code;
    }

    public Object getDetailsResData() {
        return details;
    }
}
