// Stand-in for androidx's ArrayMap (d.f.a_2): the framework's ArrayMap.
package d.f

typealias a_2<K, V> = android.util.ArrayMap<K, V>
