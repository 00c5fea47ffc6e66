/*
 * Carries the members parsed from the "memberList" key, plus a check that groups four return codes
 * as access denied.
 */
package com.belvanex.xyzapp.webapi.member;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.List;

public class MemberListResponse extends ApiResponse {
    @com.google.gson.annotations.SerializedName("memberList")
    public List<Member> members;

    /**
     * Code 30803001 also counts as denied here, while the auth replies map it to the
     * can-not-find-member text.
     */
    public boolean isAccessDenied() {
        return returnCode == 30802003 ||
                returnCode == 30802004 ||
                returnCode == 30802005 ||
                returnCode == 30803001;
    }
}
