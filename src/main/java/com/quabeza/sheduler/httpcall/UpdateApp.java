package com.quabeza.sheduler.httpcall;

/**
 * The update check's request, as VerInfo holds it. VerInfo sends none now, so it adds nothing to
 * HttpRequest.
 */
public class UpdateApp extends HttpRequest {
}
