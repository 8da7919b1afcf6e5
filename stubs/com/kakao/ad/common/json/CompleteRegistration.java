// Stand-in for the Kakao AD SDK's com.kakao.ad.common.json.CompleteRegistration: registration conversion event.
package com.kakao.ad.common.json;

public class CompleteRegistration extends Event {
}
