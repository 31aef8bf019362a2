/*
 * Converts a JSON tree of named concepts into an OWL ontology file. main reads and parses the JSON
 * into a recursive case class, then creates an ontology named after the destination file.
 * addToOntology walks that tree depth-first through the shared owlOntologyManager and
 * owlDataFactory, making each node a labelled class and each child a subclass of its parent. The
 * ontology is saved only after the whole tree has been added.
 */
package reply.utils.converters

import java.io.File

import org.semanticweb.owlapi.model._
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.io.Source

object DataScienceOntology2OWL {

  case class DataScienceOntologyJson(name: String, children: Option[Seq[DataScienceOntologyJson]], url: Option[String])

  object DataScienceOntologyJson {

    /**
     * The reader refers to itself, so children must be read lazily; a missing or null "children"
     * field yields None.
     */
    implicit val dataScienceOntologyJsonReader: Reads[DataScienceOntologyJson] = (
      (__ \ "name").read[String] and
        (__ \ "children").lazyReadNullable(Reads.seq[DataScienceOntologyJson](dataScienceOntologyJsonReader)) and
        (__ \ "url").readNullable[String]
      )(DataScienceOntologyJson.apply _)
  }

  def main(args: Array[String]): Unit = {

    // Expects exactly two arguments, the source JSON path and the destination path; with
    // assertions enabled, any other count throws AssertionError.
    assert(args.length == 2)
    val sourceFileName = args(0)
    val destinationFile = new File(args(1))

    // For destination "out/ds.owl" the prefix is ontologyBase followed by "ds.owl".
    val ontologyPrefix = ontologyBase + destinationFile.getName

    val ontology = owlOntologyManager.createOntology(IRI.create(ontologyPrefix))

    val source = Source.fromFile(sourceFileName, "UTF-8")
    // The finally block closes the file even when reading fails.
    val sourceOntologyAsText = try source.getLines().mkString("\n") finally source.close()
    val sourceOntologyAsJson = Json.parse(sourceOntologyAsText).as[DataScienceOntologyJson]

    addToOntology(sourceOntologyAsJson, ontology, ontologyPrefix)

    owlOntologyManager.saveOntology(ontology, IRI.create(destinationFile))
  }

  def addToOntology(parent: DataScienceOntologyJson, ontology: OWLOntology, ontologyPrefix: String): Unit = {

    // Only spaces are replaced, so "machine learning" and "machine_learning" map to the same IRI.
    def escapeName(name: String): String = name.replace(' ', '_')

    def addConcept(name: String): OWLClass = {

      val conceptClass = owlDataFactory.getOWLClass(IRI.create(ontologyPrefix + '#' + escapeName(name)))
      owlOntologyManager.addAxiom(ontology, owlDataFactory.getOWLDeclarationAxiom(conceptClass))

      val labelLiteral: OWLLiteral = owlDataFactory.getOWLLiteral(name, "en")
      val labelAnnotation: OWLAnnotation = owlDataFactory.getOWLAnnotation(owlDataFactory.getRDFSLabel, labelLiteral)
      owlOntologyManager.addAxiom(ontology, owlDataFactory.getOWLAnnotationAssertionAxiom(conceptClass.getIRI, labelAnnotation))

      conceptClass
    }

    val parentClass = addConcept(parent.name)

    parent.children match {
      case Some(children) =>
        for (child <- children) {

          // This child passes through addConcept again when the recursive call treats it as a
          // parent.
          val childClass = addConcept(child.name)
          owlOntologyManager.addAxiom(ontology, owlDataFactory.getOWLDeclarationAxiom(childClass))

          owlOntologyManager.addAxiom(ontology, owlDataFactory.getOWLSubClassOfAxiom(childClass, parentClass))

          // Relative links point into the data science ontology site
          child.url.filter(_ != "").map(
            url =>
              if (url.startsWith("http://en.wikipedia.org"))
                url
              else
                "http://datascienceontology.com/" + url
          ).foreach(
            url => {
              val linkLiteral = owlDataFactory.getOWLLiteral(url)
              val linkAnnotation = owlDataFactory.getOWLAnnotation(owlDataFactory.getRDFSSeeAlso, linkLiteral)
              owlOntologyManager.addAxiom(ontology, owlDataFactory.getOWLAnnotationAssertionAxiom(childClass.getIRI, linkAnnotation))
            }
          )

          // A leaf whose children is None only gets its class and label from the first addConcept
          // call.
          addToOntology(child, ontology, ontologyPrefix)
        }
      case _ =>
    }
  }

}
