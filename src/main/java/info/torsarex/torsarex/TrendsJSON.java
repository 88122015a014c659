/*
 * Holds a trends response made of a response code, one TrendsData record describing a coin's
 * prices, changes, chart data and volume, and an app version, all exposed through getters.
 * TrendsData is an inner class, so each instance belongs to an enclosing TrendsJSON.
 */
package info.torsarex.torsarex;

import java.io.Serializable;

public class TrendsJSON {
    private String response_code;
    private TrendsData trends;
    private Integer app_version;

    /**
     * Being non-static, each TrendsData instance is tied to a TrendsJSON. Its getApp_version
     * returns the enclosing object's app_version, not a field of its own.
     */
    public class TrendsData implements Serializable {

        String coin;
        String coin_name;
        int image;
        String order_number;
        double price_cur;
        double price_btc;
        double change_1d;
        double change_7d;
        double change_30d;
        String url;
        String chart;
        double volume_btc;

        public String getCoin() {
            return coin;
        }

        public String getCoin_name() {
            return coin_name;
        }

        public int getImage() {
            return image;
        }

        public String getOrder_number() {
            return order_number;
        }

        public double getPrice_cur() {
            return price_cur;
        }

        public double getPrice_btc() {
            return price_btc;
        }

        public double getChange_1d() {
            return change_1d;
        }

        public double getChange_7d() {
            return change_7d;
        }

        public double getChange_30d() {
            return change_30d;
        }

        public String getUrl() {
            return url;
        }

        public String getChart() {
            return chart;
        }

        public double getVolume_btc() {
            return volume_btc;
        }

        public Integer getApp_version() {
            return app_version;
        }
    }

    public String getResponse_code() {
        return response_code;
    }

    public Integer getApp_version() {
        return app_version;
    }

    /**
     * Leaves every field null.
     */
    public TrendsJSON() {
    }

    public TrendsJSON(String response_code, TrendsData trends, Integer app_version) {
        this.response_code = response_code;
        this.trends = trends;
    }

    public TrendsData getTrends() {
        return trends;
    }
}
