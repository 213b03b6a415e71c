/*
 * Declares a public class with no members, so it carries no behavior.
 */
package gov.syrotor.cspro.form;

public class FieldNoteSupport {

}
