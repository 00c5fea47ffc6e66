/*
 * Declares no fields of its own, so its content comes entirely from ApiResponse.
 */
package com.belvanex.xyzapp.webapi.member;

import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class MemberBaseResponse extends ApiResponse {
}
