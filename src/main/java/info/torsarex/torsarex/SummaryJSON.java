package info.torsarex.torsarex;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson target for the summary response. The details, pie and historical blocks are cut out of the
 * raw text by the readers, so only the code, the app version and the summary are fields here.
 */
public class SummaryJSON {
    /**
     * Gson fills fields by name, so each field name must match its JSON key unless it has a
     * SerializedName.
     */
    private String response_code;
    /**
     * An Integer rather than an int, so a reply without app_version leaves it null instead of 0.
     */
    private Integer app_version;
    @SerializedName("summary")
    private SummaryData summaryData;

    public SummaryJSON() {
    }

    public String getResponse_code() {
        return response_code;
    }

    public Integer getApp_version() {
        return app_version;
    }

    public SummaryData getSummaryData() {
        return summaryData;
    }

    /**
     * Totals of the portfolio. The JSON key "time" maps to timeUpdate, in unix seconds.
     */
    public class SummaryData implements Serializable {
        /**
         * The number fields are primitives, so a key missing from the reply reads as 0, not null.
         */
        private String user_currency;
        @SerializedName("time")
        private long timeUpdate;
        private double btc_price;
        private double value_cur;
        private double profit_cur;
        private double value_btc;
        private double profit_btc;

        public SummaryData() {
        }
        public String getUser_currency() {
            return user_currency;
        }
        public long getTimeUpdate() {
            return timeUpdate;
        }
        public double getBtc_price() {
            return btc_price;
        }
        public double getValue_cur() {
            return value_cur;
        }
        public double getProfit_cur() {
            return profit_cur;
        }
        public double getValue_btc() {
            return value_btc;
        }
        public double getProfit_btc() {
            return profit_btc;
        }
    }

    /**
     * One coin of the details map, which the readers parse on its own keyed by coin. image is the
     * flag the adapters compare with 1 to load a remote icon. Static, so Gson builds it without
     * an enclosing SummaryJSON.
     */
    public static class DetailsData implements Serializable {
        private String coin;
        private int image;
        /**
         * As in SummaryData, a missing number key reads as 0.
         */
        private double amount;
        private double value_cur;
        private double value_btc;
        private double price_cur;
        private double price_btc;
        private double price_change;

        public DetailsData() {
        }
        public String getCoin() {
            return coin;
        }
        public int getImage() {
            return image;
        }
        public double getAmount() {
            return amount;
        }
        public double getValue_cur() {
            return value_cur;
        }
        public double getValue_btc() {
            return value_btc;
        }
        public double getPrice_cur() {
            return price_cur;
        }
        public double getPrice_btc() {
            return price_btc;
        }
        public double getPrice_change() {
            return price_change;
        }
    }
}
