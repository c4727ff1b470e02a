/*
 * Results that ApolloClient can complete a registration-status future with.
 */
package co.dornevex.apollo;

public enum RegistrationStatus {
    REGISTERED, UNAVAILABLE
}
