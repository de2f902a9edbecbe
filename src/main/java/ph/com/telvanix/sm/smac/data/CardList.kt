/*
 * Wraps a private list of cards behind add, indexed get, size and copy; toArrayList returns a new
 * list, so changing it leaves this one intact.
 */
package ph.com.telvanix.sm.smac.data

class CardList {
    private val list = arrayListOf<Card>()

    fun add(card: Card) {
        list.add(card)
    }

    operator fun get(pos : Int): Card {
        return list[pos]
    }

    fun size() : Int {
        return list.size
    }

    fun toArrayList() : ArrayList<Card> {
        val newList = arrayListOf<Card>()
        newList.addAll(list)
        
        return newList
    }
}
