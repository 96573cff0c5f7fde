/*
 * Exercises HorusMongoClient against a running MongoDB server on the configured host. Each test
 * seeds its own collection, usually by emptying it with hardRemoveAll and inserting fixed Car
 * values. Every asynchronous call is then blocked on, and the result's ack, id, obj, items, total
 * and message fields are checked. The tests cover upsert by _id, lookup by id and by JSON query
 * with limit, sort and field selection, and count, update and the three kinds of removal. They
 * also cover malformed JSON, documents that do not decode into the requested type, and Tester's
 * main emptying its collection.
 */
import br.com.bb.backend.library.persistence.client.HorusMongoClient
import br.com.bb.backend.library.persistence.model.MongoSort
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** The jobs, through HorusMongoClient as Tester uses it; needs MongoDB (the stand-in) up. */
class HorusMongoClientTest {

  /**
   * JUnit builds a new instance for each test, so start() runs once per test; startKeepsOneClient
   * shows it hands back the same client each time. The .get makes a failed start error every test.
   */
  private val client = HorusMongoClient.start().get
  /**
   * red and redToo share a colour, so colour queries match two documents, and the years 1990, 2005
   * and 2010 give one fixed order when sorting by year.
   */
  private val red = Car("uno", "red", 1990, List("abs"))
  private val blue = Car("gol", "blue", 2005, List("gps", "abs"))
  private val redToo = Car("palio", "red", 2010, Nil)

  /**
   * Throws a TimeoutException after 10 seconds, and rethrows the future's own exception if it
   * failed.
   */
  private def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  /** Empties the collection, then stores the cars and returns their ids. */
  private def stored(collection: String, cars: Car*): Seq[String] = {
    await(client.hardRemoveAll(collection))
    // The cars carry no _id, so each id comes from the insert result, in the same order as the
    // arguments.
    cars.map(car => await(client.insertOrUpdate(collection, car)).id.get)
  }

  private def count(collection: String, query: String): Long = await(client.countByJsonQuery(collection, query)).total.get

  @Test def testerEmptiesItsCollection(): Unit = {
    stored("horusPersistenceClientTester", red, blue)
    // Emptying may still be running after main returns, so the count is polled every 100 ms for up
    // to 10 seconds before the final assertion.
    Tester.main(Array())
    val deadline = 10.seconds.fromNow
    while (count("horusPersistenceClientTester", "{}") > 0 && deadline.hasTimeLeft) Thread.sleep(100)
    assertEquals(0L, count("horusPersistenceClientTester", "{}"))
  }

  @Test def startKeepsOneClient(): Unit =
    assertSame(client, HorusMongoClient.start().get)

  @Test def storesAndFindsById(): Unit = {
    val inserted = await(client.insertOrUpdate("insert", red))
    assertTrue(inserted.ack && inserted.id.isDefined && inserted.message.isEmpty)
    val found = await(client.findByID[Car]("insert", inserted.id.get, None, None, None))
    assertEquals((true, Some(red)), (found.ack, found.obj))
    // An unknown id is not an error: ack stays true and obj is None.
    val missing = await(client.findByID[Car]("insert", "none", None, None, None))
    assertEquals((true, None), (missing.ack, missing.obj))
    await(client.insertOrUpdate("insert", Keyed("k", "red")))
    // A second document with the same _id replaces the first instead of failing, as the following
    // lookup returns the blue one.
    assertTrue(await(client.insertOrUpdate("insert", Keyed("k", "blue"))).ack)
    assertEquals(Some(Keyed("k", "blue")), await(client.findByID[Keyed]("insert", "k", None, None, None)).obj)
  }

  @Test def findsByQueryWithLimitSortAndFields(): Unit = {
    stored("query", red, blue, redToo)
    // Queries are written with single quotes. Two red cars match, ascending year puts red (1990)
    // first, and the limit of 1 keeps only it.
    val found = await(client.findByJsonQuery[Car]("query", "{'color': 'red'}", Some(1), Some(MongoSort("year", 1)), None))
    assertEquals(Some(List(red)), found.items)
    // Selecting only color and sorting by year descending gives redToo (2010), blue (2005) and red
    // (1990), each reduced to its colour.
    val colors = await(client.findByJsonQuery[SmallCar]("query", "{}", None, Some(MongoSort("year", -1)), Some(List("color"))))
    assertEquals(Some(List(SmallCar("red"), SmallCar("blue"), SmallCar("red"))), colors.items)
  }

  @Test def countsByQuery(): Unit = {
    stored("count", red, blue, redToo)
    assertEquals(2L, count("count", "{'color': 'red'}"))
  }

  @Test def updatesEveryMatch(): Unit = {
    stored("update", red, blue, redToo)
    // The update document changes only the named field on every match, so name, year and extras
    // survive, as the copy-based expectation shows.
    assertTrue(await(client.updateByJsonQuery("update", "{'color': 'red'}", "{'color': 'green'}")).ack)
    val green = await(client.findByJsonQuery[Car]("update", "{'color': 'green'}", None, Some(MongoSort("year", 1)), None))
    assertEquals(Some(List(red.copy(color = "green"), redToo.copy(color = "green"))), green.items)
  }

  @Test def removesById(): Unit = {
    val ids = stored("removeId", red, blue)
    assertTrue(await(client.hardRemoveByID("removeId", ids.head)).ack)
    assertEquals(None, await(client.findByID[Car]("removeId", ids.head, None, None, None)).obj)
    assertEquals(1L, count("removeId", "{}"))
  }

  @Test def removesEveryMatch(): Unit = {
    stored("removeQuery", red, blue, redToo)
    val removed = await(client.hardRemoveByJsonQuery("removeQuery", "{'color': 'red'}"))
    // The removal reports how many documents went, as a small JSON text in message.
    assertEquals((true, Some("""{"removed_count":2}""")), (removed.ack, removed.message))
    assertEquals(1L, count("removeQuery", "{}"))
  }

  @Test def removesAllAndTellsHowMany(): Unit = {
    stored("removeAll", red, blue, redToo)
    // Four documents now exist, yet only three are expected to be removed, and the one with _id
    // '1' is expected to remain.
    await(client.insertOrUpdate("removeAll", Keyed("1", "red")))
    assertEquals(Some("""{"removed_count":3}"""), await(client.hardRemoveAll("removeAll")).message)
    assertEquals(1L, count("removeAll", "{'_id': '1'}"))
  }

  @Test def queryThatIsNotJson(): Unit = {
    assertFalse(await(client.findByJsonQuery[Car]("bad", "{color", None, None, None)).ack)
    assertFalse(await(client.countByJsonQuery("bad", "{color")).ack)
    assertFalse(await(client.hardRemoveByJsonQuery("bad", "{color")).ack)
    assertFalse(await(client.updateByJsonQuery("bad", "{'color': 'red'}", "{year")).ack)
    // With both the query and the update malformed, the message is expected to name the query's
    // fault ("color").
    val both = await(client.updateByJsonQuery("bad", "{color", "{year"))
    assertTrue(!both.ack && both.message.get.contains("color"))
  }

  @Test def documentThatDoesNotFitTheType(): Unit = {
    await(client.hardRemoveAll("small"))
    // A SmallCar lacks Car's fields, so reading it back as Car must fail with a message rather
    // than yield a partial object; for a query the whole item list is dropped.
    val id = await(client.insertOrUpdate("small", SmallCar("red"))).id.get
    val one = await(client.findByID[Car]("small", id, None, None, None))
    assertTrue(!one.ack && one.obj.isEmpty && one.message.isDefined)
    val many = await(client.findByJsonQuery[Car]("small", "{}", None, None, None))
    assertTrue(!many.ack && many.items.isEmpty && many.message.isDefined)
  }

  @Test def directionZeroSortsDescendingAndNoFieldsReturnsAll(): Unit = {
    stored("sort", red, blue, redToo)
    // Direction 0 is expected to sort descending (2010, 2005, 1990), and an empty field list
    // returns whole documents.
    val found = await(client.findByJsonQuery[Car]("sort", "{}", None, Some(MongoSort("year", 0)), Some(Nil)))
    assertEquals(Some(List(redToo, blue, red)), found.items)
  }
}

/** A document with its own _id. */
case class Keyed(_id: String, color: String)
