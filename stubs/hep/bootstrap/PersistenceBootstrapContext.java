// Stand-in for the broker's persistence bootstrap context: nothing in this module calls it.
package hep.bootstrap;

public interface PersistenceBootstrapContext {
}
