/*
 * Lets domain code ask about the phone-state grant through an interface.
 */
package core.mobile.sdk.domain.permission

/**
 * Tells whether the permissions that the SDK's readings need were granted.
 */
interface PermissionChecker {
    fun hasPhoneStatePermission(): Boolean
}
