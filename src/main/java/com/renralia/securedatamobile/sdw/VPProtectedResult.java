package com.renralia.securedatamobile.sdw;

/**
 * Base class of the results that VPProtect hands to IVPCallback.
 */
public class VPProtectedResult
{
}
