package com.valnorel.common.definition;

/**
 * How user supplies certificates
 */
public enum SecureUserConfig
{
    /**
     * E_SCUSR_GENERATE applies only to the client certificate.
     */
    E_SCUSR_CLIENT_ONLY, ///< user supplies a client certificate only
    E_SCUSR_COMMON, ///< user supplies the same cert for server and client
    E_SCUSR_DEDICATED, ///< user supplies separate server and client certs
    E_SCUSR_GENERATE, ///< one should be generated (client only)
}
