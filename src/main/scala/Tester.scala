/*
 * Starts the Horus Mongo client and empties the tester collection, printing the outcome; the two
 * case classes only override toString.
 */
import br.com.bb.backend.library.persistence.client.HorusMongoClient
import scala.util.{Failure, Success}
import scala.concurrent.ExecutionContext.Implicits.global

object Tester extends App {

    //-- Clear all the entries of the collection ------------------------------------

    HorusMongoClient start match {
        // map prints the removal's ack and message, and recover prints any failure of the returned
        // Future.
        case Success(client) => 
            client.hardRemoveAll(collection = "horusPersistenceClientTester")
                .map(removed => { println(s"SUCCESS: ${removed.ack} | MESSAGE: ${removed.message}") })
                .recover { case error => println(s"ERROR. Message: ${error.getMessage}") }

        // Client startup failed, so nothing is removed.
        case Failure(error) => 
            println(s"ERROR => ${error.getMessage}") 
    }
}

case class Car(name: String, color: String, year: Int, features: List[String]) {
    /**
     * Features are joined with commas, so List("abs","gps") prints as [abs,gps].
     */
    override def toString() = s"Car {name: $name, color: $color, year: $year, features: [${features.mkString(",")}]}"
}

case class SmallCar(color: String) {
    override def toString() = s"SmallCar {color: $color}"
}
