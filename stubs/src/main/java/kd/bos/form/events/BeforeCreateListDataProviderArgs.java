// Stand-in for the host's args before a list creates its data provider.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
