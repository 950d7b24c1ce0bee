/*
 * Orders announcement ids by ascending createdAt and breaks ties by id; every compared id must map
 * to an object in all.
 */
package id.biz.satset.delivery;

import org.json.JSONObject;

class AnnouncementOrder implements java.util.Comparator<String>{
    final PollAnnouncements owner;
    private final JSONObject all;
    AnnouncementOrder(PollAnnouncements p,JSONObject a){owner=p;all=a;}
        public int compare(String a,String b){
        long ta=all.optJSONObject(a).optLong("createdAt"),tb=all.optJSONObject(b).optLong("createdAt");
        return ta<tb?-1:ta>tb?1:a.compareTo(b);
    }
}
