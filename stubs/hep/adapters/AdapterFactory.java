// Stand-in for the broker's protocol adapter factory: nothing in this module calls it.
package hep.adapters;

public class AdapterFactory {
}
