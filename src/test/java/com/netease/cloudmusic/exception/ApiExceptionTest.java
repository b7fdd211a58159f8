package com.netease.cloudmusic.exception;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;

public class ApiExceptionTest {
    @Test
    public void errorsAreToldApartByCode() {
        assertTrue(ApiException.isNetworkError(new ApiException(2)));
        assertTrue(ApiException.isNetworkError(new IOException()));
        assertFalse(ApiException.isNetworkError(new ApiException(1)));
        assertTrue(ApiException.isResourceNotFound(new ApiException(3, "gone")));
        assertFalse(ApiException.isResourceNotFound(new RegionBlockedException(3)));
        assertTrue(ApiException.isRetryable(new ApiException(2)));
        assertFalse(ApiException.isRecoverable(new ApiException(3)));
    }
}
