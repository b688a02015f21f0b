/*
 * Retrofit service that submits a report body through one suspending POST.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.CreateReportRequestDto
import retrofit2.http.Body
import retrofit2.http.POST

/** Жалобы: `POST /reports`. */
interface ReportApi {

    /**
     * With a Unit return the response body is discarded, and a non-2xx status is thrown as
     * HttpException.
     */
    @POST("reports")
    suspend fun report(@Body body: CreateReportRequestDto)
}
