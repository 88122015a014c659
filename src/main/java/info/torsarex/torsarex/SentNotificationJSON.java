/*
 * Wraps one nested SentAlertsData record of five string fields that have getters but no setters;
 * nothing in this file assigns them.
 */
package info.torsarex.torsarex;

import java.io.Serializable;

class SentNotificationJSON {
    private SentAlertsData sent_alerts;


    public SentNotificationJSON() { }

    public SentNotificationJSON(SentAlertsData sent_alerts) {
          this.sent_alerts = sent_alerts;
    }

    /**
     * The return type is Object, so callers must cast to SentAlertsData to reach its getters.
     */
    public Object getSent_alerts() {
        return sent_alerts;
    }

    public static class SentAlertsData implements Serializable {
        String coin;
        String price;
        String greater;
        String cur;
        String acct;

        public String getCoin() {
            return coin;
        }

        public String getPrice() {
            return price;
        }

        public String getGreater() {
            return greater;
        }

        public String getCur() {
            return cur;
        }

        public String getAcct() {
            return acct;
        }
    }
}
