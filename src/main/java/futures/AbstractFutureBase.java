package futures;

/**
 * Base of Futures; like Guava's package-private catching specialization it adds nothing.
 */
abstract class AbstractFutureBase {
}
