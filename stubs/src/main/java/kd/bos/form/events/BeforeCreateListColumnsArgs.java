// Stand-in for the host's args before a list creates its columns.
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs {
}
