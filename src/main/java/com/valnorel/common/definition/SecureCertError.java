/*
 * Maps certificate-verification error bits to enum constants: each constant stores one
 * power-of-two value, and parseInt splits an int bitmask into the list of constants whose bits are
 * set. A mask of zero gives a list holding only E_SCERR_NONE. getValue returns the stored bit, so
 * callers can build or test a mask with the same numbers.
 */
package com.valnorel.common.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * bitmask of errors reported by certificate verification.
 */
public enum SecureCertError
{
    E_SCERR_NONE(0), ///< no error
    E_SCERR_ISSUER(1), ///< issuer could not be verified
    E_SCERR_CERT(2), ///< failed to verify certificate; self signed certificate for example
    E_SCERR_DATE(4), ///< certificate has expired
    E_SCERR_REVOKED(8), ///< certificate has been revoked
    E_SCERR_INTERNAL(16), ///< internal error (i.e. our fault)
    E_SCERR_NAME(32), ///< certificate name does not match
    ;

    private final int id;

    SecureCertError(int id)
    {
        this.id = id;
    }

    /**
     * Example: val 6 (2 | 4) yields [E_SCERR_CERT, E_SCERR_DATE] in declaration order. Bits
     * outside the six known flags, such as 64, are ignored, so val 64 yields an empty list.
     */
    public static List<SecureCertError> parseInt(int val)
    {
        List<SecureCertError> listCertError = new ArrayList<SecureCertError>();
        // Zero is checked first because val & 0 always equals 0, so NONE cannot be tested like the
        // other bits.
        if (val == SecureCertError.E_SCERR_NONE.getValue())
        {
            listCertError.add(E_SCERR_NONE);
        }
        else
        {
            if ((val & SecureCertError.E_SCERR_ISSUER.getValue()) == SecureCertError.E_SCERR_ISSUER.getValue())
            {
                listCertError.add(E_SCERR_ISSUER);
            }
            if ((val & SecureCertError.E_SCERR_CERT.getValue()) == SecureCertError.E_SCERR_CERT.getValue())
            {
                listCertError.add(E_SCERR_CERT);
            }
            if ((val & SecureCertError.E_SCERR_DATE.getValue()) == SecureCertError.E_SCERR_DATE.getValue())
            {
                listCertError.add(E_SCERR_DATE);
            }
            if ((val & SecureCertError.E_SCERR_REVOKED.getValue()) == SecureCertError.E_SCERR_REVOKED.getValue())
            {
                listCertError.add(E_SCERR_REVOKED);
            }
            if ((val & SecureCertError.E_SCERR_INTERNAL.getValue()) == SecureCertError.E_SCERR_INTERNAL.getValue())
            {
                listCertError.add(E_SCERR_INTERNAL);
            }
            if ((val & SecureCertError.E_SCERR_NAME.getValue()) == SecureCertError.E_SCERR_NAME.getValue())
            {
                listCertError.add(E_SCERR_NAME);
            }
        }
        return listCertError;
    }

    public int getValue()
    {
        return this.id;
    }
}
