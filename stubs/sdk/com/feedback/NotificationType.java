/*
 * Stand-in for the feedback SDK's NotificationType, which no registry serves: only the value that
 * the app passes.
 */
package com.feedback;

public enum NotificationType {
    AlertDialog
}
