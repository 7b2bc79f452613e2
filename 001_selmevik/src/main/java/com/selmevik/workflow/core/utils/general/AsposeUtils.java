/*
 * Applies an Aspose Cells license from one of two Base64-encoded license texts held as constants.
 * It tries the first text and falls back to the second only if the first attempt throws. Callers
 * run the static applyAsposeLicense before using Aspose Cells. Failures are only logged at info
 * level and never rethrown, so a caller cannot tell whether a license took effect.
 */
package com.selmevik.workflow.core.utils.general;

import com.aspose.cells.License;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.ByteArrayInputStream;
import java.util.Base64;

/**
 * A set of helpful functions to make life easier with using Aspose components
 */
public class AsposeUtils {

    /**
     * Logger used only to report a failed license attempt.
     */
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(AsposeUtils.class);
    /**
     * First candidate license, kept as Base64 text and decoded to bytes only when
     * applyAsposeLicense runs.
     */
    private static final String asposeBl2021 = "PExpY2Vuc2U+DQogIDxEYXRhPg0KICAgIDxMaWNlbnNlZFRvPlJhbXBpdmEgSW5jLjwvTGljZW5zZWRUbz4NCiAgICA8RW1haWxUbz5kYm90ZWFudUByYW1waXZhLmNvbTwvRW1haWxUbz4NCiAgICA8TGljZW5zZVR5cGU+RGV2ZWxvcGVyIE9FTTwvTGljZW5zZVR5cGU+DQogICAgPExpY2Vuc2VOb3RlPkxpbWl0ZWQgdG8gMSBkZXZlbG9wZXIsIHVubGltaXRlZCBwaHlzaWNhbCBsb2NhdGlvbnM8L0xpY2Vuc2VOb3RlPg0KICAgIDxPcmRlcklEPjE5MTEyODA2NTgyODwvT3JkZXJJRD4NCiAgICA8VXNlcklEPjQwNzc0MzwvVXNlcklEPg0KICAgIDxPRU0+VGhpcyBpcyBhIHJlZGlzdHJpYnV0YWJsZSBsaWNlbnNlPC9PRU0+DQogICAgPFByb2R1Y3RzPg0KICAgICAgPFByb2R1Y3Q+QXNwb3NlLkNlbGxzIGZvciBKYXZhPC9Qcm9kdWN0Pg0KICAgIDwvUHJvZHVjdHM+DQogICAgPEVkaXRpb25UeXBlPkVudGVycHJpc2U8L0VkaXRpb25UeXBlPg0KICAgIDxTZXJpYWxOdW1iZXI+ZTBkMDczMGQtOTI1Mi00MTVhLWIxYzAtYmRlYmQ5Mjg4Mzc3PC9TZXJpYWxOdW1iZXI+DQogICAgPFN1YnNjcmlwdGlvbkV4cGlyeT4yMDIwMTEyODwvU3Vic2NyaXB0aW9uRXhwaXJ5Pg0KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPg0KICAgIDxMaWNlbnNlSW5zdHJ1Y3Rpb25zPmh0dHBzOi8vcHVyY2hhc2UuYXNwb3NlLmNvbS9wb2xpY2llcy91c2UtbGljZW5zZTwvTGljZW5zZUluc3RydWN0aW9ucz4NCiAgPC9EYXRhPg0KICA8U2lnbmF0dXJlPm4yRkpiajhVQnZGOFNibURTZHdnRDMrZDlsZnN2SVdaaWFjM2p6RHRLRUNObFk4WVR6ZlRSSG5TQi85ZUZtUGlqV3JMVStaeGsydkpMemQwRkpHTzN1MkhlV0w3dlU3MFYyei9pdGVqWGlac2oyQy8xRzJocHBCL0loaW5NYjBMTUp6bkpUZVc2ZVZFZXpSWC9YQVRoZ3hielRNcW9jSG9yZE9VKzNwaE5rdz08L1NpZ25hdHVyZT4NCjwvTGljZW5zZT4=";
    /**
     * Fallback license, decoded and applied only after the attempt with the first constant has
     * thrown.
     */
    private static final String asposeBl2023 = "PD94bWwgdmVyc2lvbj0iMS4wIj8+DQo8TGljZW5zZT4NCiAgPERhdGE+DQogICAgPExpY2Vuc2VkVG8+UmFtcGl2YSBUZWNobm9sb2d5IEluYy48L0xpY2Vuc2VkVG8+DQogICAgPEVtYWlsVG8+ZGJvdGVhbnVAcmFtcGl2YS5jb208L0VtYWlsVG8+DQogICAgPExpY2Vuc2VUeXBlPkRldmVsb3BlciBPRU08L0xpY2Vuc2VUeXBlPg0KICAgIDxMaWNlbnNlTm90ZT4xIERldmVsb3BlciBBbmQgVW5saW1pdGVkIERlcGxveW1lbnQgTG9jYXRpb25zPC9MaWNlbnNlTm90ZT4NCiAgICA8T3JkZXJJRD4yMzAzMDEyMDU2MTI8L09yZGVySUQ+DQogICAgPFVzZXJJRD42NDAzNDU8L1VzZXJJRD4NCiAgICA8T0VNPlRoaXMgaXMgYSByZWRpc3RyaWJ1dGFibGUgbGljZW5zZTwvT0VNPg0KICAgIDxQcm9kdWN0cz4NCiAgICAgIDxQcm9kdWN0PkFzcG9zZS5DZWxscyBmb3IgSmF2YTwvUHJvZHVjdD4NCiAgICA8L1Byb2R1Y3RzPg0KICAgIDxFZGl0aW9uVHlwZT5Qcm9mZXNzaW9uYWw8L0VkaXRpb25UeXBlPg0KICAgIDxTZXJpYWxOdW1iZXI+NDYwNzBhYWItNzA2Yi00ZTkyLWE0ODUtMDVjOTAwNTQ3NDQ2PC9TZXJpYWxOdW1iZXI+DQogICAgPFN1YnNjcmlwdGlvbkV4cGlyeT4yMDI0MDIyOTwvU3Vic2NyaXB0aW9uRXhwaXJ5Pg0KICAgIDxMaWNlbnNlVmVyc2lvbj4zLjA8L0xpY2Vuc2VWZXJzaW9uPg0KICAgIDxMaWNlbnNlSW5zdHJ1Y3Rpb25zPmh0dHBzOi8vcHVyY2hhc2UuYXNwb3NlLmNvbS9wb2xpY2llcy91c2UtbGljZW5zZTwvTGljZW5zZUluc3RydWN0aW9ucz4NCiAgPC9EYXRhPg0KICA8U2lnbmF0dXJlPkVHcFRIU0N5NnNNOEFXQ3FuWUJYUUtlbUVyR3kwVHhkTmEyRHpCUGlHRzdPV050SUF2T2h3M2JjOW43TDdSMkRSVnNxSnFJeFJEVUNZNFlwSVltcDN1czg1eDNyVTNrVUdqMmRwK05oVFNmUTdlT1ZiU1VpTnkzMG1xMm1SN1lUSm9IcVJDcWlVdW1ybkFGRllXV1hQY0IxVW5GTHkxejBpWGlPbElvM3ZrQWVKcFdCY0N0Rk45UnJiQlNvWC8wSTZYYThWVGpXaElLUVpMakJOTHBES0hTeDNadjFjNkJGVlRNeE8zVHdIcmNNMHN4bDBwa0NmdEVkelU1TE8xNm1GUzV4aGl2UUZOWjhQQXE1ekhUcWNxWmV4S1hIVEZrRTNWOEZOS20xNklzM3Z4ZTIzWDRubVR0OFkvZzRRSG9PVlZwdUxLSWpubUVLaXM3MjVQLzJkZz09PC9TaWduYXR1cmU+DQo8L0xpY2Vuc2U+";

    /**
     * Apply Aspose Cell license
     */
    public static void applyAsposeLicense() {
        // Any exception inside this block, whether malformed Base64 from the decoder or a
        // rejection from setLicense, sends control to the fallback branch.
        try {
            License license = new License();
            // The decoder turns the Base64 text into raw bytes, which are wrapped in an in-memory
            // stream because setLicense is given a stream here.
            byte[] b = Base64.getDecoder().decode(asposeBl2021);
            license.setLicense(new ByteArrayInputStream(b));
        } catch (Exception e) {
            // Only a message is logged here, without the exception, so the cause of the first
            // failure is not recorded.
            LOGGER.info("Cannot apply Aspose 2021 license");
            try {
                // A new License object is built for the second attempt, independent of the first
                // one.
                License license = new License();
                byte[] b = Base64.getDecoder().decode(asposeBl2023);
                license.setLicense(new ByteArrayInputStream(b));
            } catch (Exception ee) {
                // When both attempts fail, the exception is logged and the method still returns
                // normally without having applied a license.
                LOGGER.info("Cannot apply Aspose 2023 license", ee);
            }
        }
    }
}
