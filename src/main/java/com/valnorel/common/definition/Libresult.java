package com.valnorel.common.definition;

public enum Libresult
{
    /**
     * E_LIBRESULT_OK is the only success value. E_LIBRESULT_WAIT marks an operation still in
     * progress, not a failure.
     */
    E_LIBRESULT_OK, ///< library call successful
    E_LIBRESULT_INVALIDARG, ///< invalid argument
    E_LIBRESULT_FAIL, ///< general failure
    E_LIBRESULT_NO_MEM, ///< out of memory
    E_LIBRESULT_NOTFOUND, ///< object not found
    E_LIBRESULT_NOPERM, ///< not permitted (e.g. by configuration)
    E_LIBRESULT_UNSUPPORTED, ///< not supported
    E_LIBRESULT_WAIT, ///< operation under process
}
