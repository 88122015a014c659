/*
 * Holds a parsed gains response: a response code string, a summary with the update time and user
 * currency, and one gains record, each read through a getter. With Gson, each field takes the JSON
 * key of the same name, except timeUpdate, which is mapped from the key "time".
 */
package info.torsarex.torsarex;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GainsJSON {
    private String response_code;
    private GainsSummaryData summary;
    private GainsData gains;

    public GainsJSON() {
    }

    /**
     * Sets all three parts at once. With the no-argument constructor they stay null until
     * deserialization fills them.
     */
    public GainsJSON(String response_code, GainsSummaryData summary, GainsData gains) {
        this.response_code = response_code;
        this.summary = summary;
        this.gains = gains;
    }

    public String getResponse_code() {
        return response_code;
    }

    public GainsSummaryData getSummary() {
        return summary;
    }

    public GainsData getGains() {
        return gains;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing GainsJSON. Its timeUpdate
     * is a long taken from the JSON key time.
     */
    public class GainsSummaryData implements Serializable {
        @SerializedName("time")
        private long timeUpdate;
        private String user_currency;

        public GainsSummaryData() {
        }
        public String getUser_currency() {
            return user_currency;
        }
        public long getTimeUpdate() {
            return timeUpdate;
        }
    }

    /**
     * One coin's figures held as plain fields. When a key is absent from the parsed JSON, the
     * matching primitive field keeps its default of 0.
     */
    public class GainsData implements Serializable {
        String coin;
        double amount;
        int image;
        double cost_per_unit;
        double current_price;
        double change_percent;
        double cost;
        double current_value;
        double unrealized;
        double realized;

        public GainsData() {
        }

        public String getCoin() {
            return coin;
        }
        public double getAmount() {
            return amount;
        }
        public int getImage() {
            return image;
        }
        public double getCost_per_unit() {
            return cost_per_unit;
        }
        public double getCurrent_price() {
            return current_price;
        }
        public double getChange_percent() {
            return change_percent;
        }
        public double getCost() {
            return cost;
        }
        public double getCurrent_value() {
            return current_value;
        }
        public double getRealized() {
            return realized;
        }
        public double getUnrealized() {
            return unrealized;
        }
    }
}
