/*
 * Empty abstract subclass of common.Encryptor, passed as the scroll-to-position action's argument
 * class.
 */
package compat.accessibility;

public abstract class ScrollToPositionAction extends common.Encryptor {}
