/*
 * Carries one coin entry's text and number fields, which can be read back only through getters.
 * Only response_code is ever assigned in this class, by the one-argument constructor; every other
 * field stays null after either constructor, so callers must handle null values.
 */
package info.torsarex.torsarex;

// =====================================================================================================
class CoinJSON {

    private String response_code;

    private String coin;
    private String coin_name;
    private Integer image;
    private Double change_1d;
    private Double change_7d;
    private Double change_30d;


    private Double price_cur;
    private Double price_btc;
    private Double volume_btc;

    private String url;

    public CoinJSON() {
    }
    /**
     * Makes a record that holds only a response code, with all coin data left null.
     */
    public CoinJSON(String input_response_code) {
        this.response_code = input_response_code;
    }

    public String getResponse_code() {
        return this.response_code;
    }

    public String getCoin() {
        return coin;
    }

    String getCoin_name() {
        return coin_name;
    }

    Integer getImage() {
        return image;
    }

    Double getChange_1d() {
        return change_1d;
    }

    Double getChange_7d() {
        return change_7d;
    }

    Double getChange_30d() {
        return change_30d;
    }


    Double getPrice_cur() {
        return price_cur;
    }

    Double getPrice_btc() {
        return price_btc;
    }

    Double getVolume_btc() {
        return volume_btc;
    }


    String getUrl() {
        return url;
    }

}
