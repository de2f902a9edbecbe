// Stand-in for the IBM EO core's com.ibm.eo.model.StorageType, which is not served here (TLFCache asks for PHONE_FREE).
package com.ibm.eo.model;

public enum StorageType {
    PHONE_FREE
}
