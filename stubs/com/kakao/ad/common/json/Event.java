// Stand-in for the Kakao AD SDK's com.kakao.ad.common.json.Event (the SDK is not served): base of the conversion events.
package com.kakao.ad.common.json;

public abstract class Event {
    public String tag;
}
